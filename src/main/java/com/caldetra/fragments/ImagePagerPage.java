/*
 * Declares an empty class with no fields or methods.
 */
package com.caldetra.fragments;

public class ImagePagerPage {
}
