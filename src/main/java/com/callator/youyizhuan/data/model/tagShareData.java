/*
 * Share request data: type, share id, content, image and link URLs, title, kb and stay.
 */
package com.callator.youyizhuan.data.model;

public class tagShareData {
    public int type;
    public String share_id;
    public String content;
    public String image_url;
    public String link_url;
    public String title;
    public int kb;
    public int stay;
}
