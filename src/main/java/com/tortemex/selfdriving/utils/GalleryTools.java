/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.tortemex.selfdriving.utils;

public class GalleryTools {
}
