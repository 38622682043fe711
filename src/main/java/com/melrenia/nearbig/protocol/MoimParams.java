/*
 * Maps integer field codes to the parameter names that requests send. Each KEY_ constant is an
 * index into resKeyInfo, and the BaseKey at that index holds the name string. Lookups such as
 * MoimRequest.getKey read resKeyInfo[code].key, so the constant values and the array order form
 * one table that has to change together.
 */
package com.melrenia.nearbig.protocol;

/**
 * A class that implements this interface gets every KEY_ constant and resKeyInfo in scope without
 * qualification, which is how MoimRequest reads resKeyInfo.
 */
public interface MoimParams {
    /**
     * Each constant's value is the array position of its name, so index 0 selects the "gpk" entry
     * and KEY_UOPK = 7 selects "uopk".
     */
    public static final int KEY_MOIMGPK = 0;
    public static final int KEY_TITLE = 1;

    public static final int KEY_MEMO = 2;
    public static final int KEY_OWNERNAME = 3;
    public static final int KEY_OWNERPHONE = 4;
    public static final int KEY_MEMBERCNT = 5;
    public static final int KEY_ACPMEMBERCNT = 6;
    public static final int KEY_UOPK = 7;
    public static final int KEY_TARGERUSERS = 8;
    public static final int KEY_CERMODE = 9;
    public static final int KEY_SCMODE = 10;
    public static final int KEY_SETMODE = 11;
    public static final int KEY_TARGETUOPK = 12;
    /**
     * Codes 1, 2, 13, 17, 18, 19 and 21 ("title", "memo", "pushToken", "pwd", "curPwd", "newPwd",
     * "uEmail") are the names whose values MoimRequest hex-encodes before encryption.
     */
    public static final int KEY_PUSHTOKEN = 13;
    public static final int KEY_CERNUM = 14;
    public static final int KEY_OS = 15;
    public static final int KEY_OSVERSION = 16;
    public static final int KEY_PWD = 17;
    public static final int KEY_CURPWD = 18;
    public static final int KEY_NEWPWD = 19;
    public static final int KEY_UNAME = 20;
    public static final int KEY_UEMAIL = 21;
 public static final int KEY_PREEMAIL = 22;

    public static final int KEY_PRESHPHONE = 23;
    public static final int KEY_NEWSHPHONE = 24;
    public static final int KEY_REGDATE = 25;
    public static final int KEY_MOIMCNT = 26;
    public static final int KEY_PERSONCNT = 27;
    public static final int KEY_MOIMSTATUS = 28;
    public static final int KEY_LASTMSGID = 29;
    public static final int KEY_MODIFYUSERS = 30;
    public static final int KEY_TARGETPHONES = 31;

    public static final int KEY_OWNERUOPK = 32;
    /**
     * No constant is declared for 33, but resKeyInfo still holds "chgKind" there, so KEY_CHGDATA =
     * 34 lands on "chgData". Removing that entry would shift every later lookup down by one and
     * send the wrong names.
     */
    public static final int KEY_CHGDATA = 34;

    public static final int KEY_LASTNOTIID = 35;
    public static final int KEY_LASTFAQID = 36;

    public static final int KEY_ITEMID = 37;

    public static final int KEY_LASTITEMID = 38;

    public static final int KEY_NEWNOTICNT = 39;
    public static final int KEY_NEWFAQCNT = 40;
    public static final int KEY_PAGESIZE = 41;
    public static final int KEY_ISLAST = 42;

    public static final int KEY_CONTENT = 43;

    public static final int KEY_APPVER = 44;

    public static final int KEY_SERVICEDATE = 45;

    public static final int KEY_BANNERVER = 46;

    public static final int KEY_ITEMVER = 47;
    public static final int KEY_ITEMDV = 48;
    public static final int KEY_ITEMFLG = 49;
    public static final int KEY_ITEMRT = 50;
    public static final int KEY_ITEMTITLE = 51;
    public static final int KEY_ITEMSTDT = 52;
    public static final int KEY_ITEMENDDT = 53;
    public static final int KEY_ITEMLINK = 54;
    public static final int KEY_ITEMCHBODY = 55;
    public static final int KEY_ITEMIDS = 56;

 public static final int KEY_LCDWIDTH = 57;
 public static final int KEY_LCDHEIGHT = 58;
 public static final int KEY_SNAME = 59;
 public static final int KEY_LINEMSG = 60;

 public static final int KEY_EXISTPHOTO = 61;  
    public static final int KEY_RCMAPPVER = 62;
    
    public static final int KEY_ITEMEXT = 63;
    public static final int KEY_ITEMNAME = 64;
    public static final int KEY_ITEMPACK = 65;

public static final int KEY_COUNTRYCODE = 66;

/**
 * The string sent is the array entry, not the constant name: 67 gives "langCode" and
 * KEY_DEVICENAME = 68 gives "dName".
 */
public static final int KEY_LANGUAGECODE = 67;

public static final int KEY_DEVICENAME = 68;

 public static final int KEY_UDPK = 69;

 public static final int KEY_SCVALUE = 70;

  public static final int KEY_AFMODE = 71;

    /**
     * 72 is both the highest code and the last array position, so resKeyInfo has 73 entries. A new
     * key needs the constant 73 and an entry appended at the end of the array, not inserted.
     */
    public static final int KEY_BIRTHDAY = 72;
  
/**
 * Entries are positional: entry i is the BaseKey for code i, and the trailing numbered comments
 * mark some positions to help keep count. An index outside 0..72 makes resKeyInfo[i] throw
 * ArrayIndexOutOfBoundsException. The shown lookup reads only the key string, and the boolean
 * second argument is not interpreted here.
 */
public static final BaseKey resKeyInfo[] = {
        new BaseKey("gpk",              false ), // 0
        new BaseKey("title",            true ),
        new BaseKey("memo",             true ),
        new BaseKey("owner_name",       true ), // 3
        new BaseKey("owner_phone",      false ),
        new BaseKey("memberCnt",        false ),
        new BaseKey("acceptMemberCnt",  false ),
        new BaseKey("uopk",             false ), // 7
        new BaseKey("targetUsers",      false ),
        new BaseKey("cerMode",          false ),
        new BaseKey("scMode",           false ),
        new BaseKey("setMode",          false ),
        new BaseKey("targetUopk",       false ),   // 12
        new BaseKey("pushToken",        true ),
        new BaseKey("cerNum",           false ),
        new BaseKey("OS",               false ),
        new BaseKey("OSVersion",        false ),
        new BaseKey("pwd",              true ),
        new BaseKey("curPwd",           true ),   // 18
        new BaseKey("newPwd",           true ),
        new BaseKey("uName",            true ),
        new BaseKey("uEmail",           true ),
        new BaseKey("preEmail",           true ),  // 22
        new BaseKey("preShphone",       false ),
        new BaseKey("newShphone",       false ),    // 24
        new BaseKey("regDate",          false ),
        new BaseKey("moimCnt",          false ),
        new BaseKey("personCnt",        false ),
        new BaseKey("moimStatus",       false ),
        new BaseKey("lastMsgId",        false ),
        new BaseKey("modifyUsers",      false ),   // 30
        new BaseKey("targetPhones",     false ),
        new BaseKey("owner_uopk",       false ),
        new BaseKey("chgKind",          false ),
        new BaseKey("chgData",          true ),   // 34
        new BaseKey("lastNotiId",       false ),
        new BaseKey("lastFaqId",        false ),
        new BaseKey("itemId",           false ),
        new BaseKey("lastItemId",       false ),
        new BaseKey("newNotiCnt",           false ),  // 39
        new BaseKey("newFaqCnt",           false ),  // 40        
        new BaseKey("pageSize",           false ),  // 41
        new BaseKey("isLast",           false ),  // 42        
        new BaseKey("content",           true ),  // 43        
        new BaseKey("appVer",           false ),  // 44        
        new BaseKey("serviceDate",           false ),  // 45        
        new BaseKey("bannerVer",           false ),  // 46        
        new BaseKey("itemVer",           false ),  // 47        
        new BaseKey("itemDv",           false ),  // 48        
        new BaseKey("itemFlg",           false ),  // 49        
        new BaseKey("itemRt",           false ),  // 50        
        new BaseKey("itemTitle",           true ),  // 51              
        new BaseKey("itemStDt",           false ),  // 52              
        new BaseKey("itemEndDt",           false ),  // 53              
        new BaseKey("itemLink",           true ),  // 54              
        new BaseKey("itemChBody",           true ),  // 55              
        new BaseKey("itemIds",           false ),  // 56              
        new BaseKey("lcdWidth",           false ),  // 57              
        new BaseKey("lcdHeight",           false ),  // 58              
        new BaseKey("sname",           true ),  // 59              
        new BaseKey("lineMsg",           true ),  // 60              
        new BaseKey("existPhoto",           false ),  // 61              
        new BaseKey("rcmAppVer",           false ),  // 62              
        new BaseKey("itemExt",           false ),  // 63              
        new BaseKey("itemName",           false ),  // 64              
        new BaseKey("itemPack",           false ),  // 65              
        new BaseKey("countryCode",           false ),  // 66              
        new BaseKey("langCode",           false ),  // 67              
        new BaseKey("dName",           false ),  // 68              
        new BaseKey("udpk",           false ),  // 69              
        new BaseKey("scValue",           false ),  // 70              
        new BaseKey("afMode",           false ),  // 71              
        new BaseKey("birthDay",           false ),  // 72              
    };
}
