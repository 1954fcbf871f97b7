/*
 * Declares an empty utility class with no fields or methods.
 */
package com.dalroto.utils;

public class MSDiaryUtil {
}
