// Stand-in for the WeChat open SDK (not served): the share screen only holds a field of this type.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
}
