/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.belsatro.sdk.service.image;

public abstract class ImageCodecBase {
}
