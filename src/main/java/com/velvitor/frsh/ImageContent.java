/*
 * Pairs an image name with its URL, both set by the package-private constructor.
 */
package com.velvitor.frsh;

public class ImageContent {

    String name;
    String url;

    ImageContent(String name, String url){
        this.name = name;
        this.url = url;
    }
}
