package com.melrenia.app.cropimage;

/**
 * An image entry of an IImageList. The list only hands entries around; no caller reads one.
 */
public interface IImage {
}
