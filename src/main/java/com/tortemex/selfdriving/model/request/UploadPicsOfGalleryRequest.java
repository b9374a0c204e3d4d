/*
 * Declares an HttpRequest subclass that adds no members of its own.
 */
package com.tortemex.selfdriving.model.request;

public class UploadPicsOfGalleryRequest extends HttpRequest {

}
