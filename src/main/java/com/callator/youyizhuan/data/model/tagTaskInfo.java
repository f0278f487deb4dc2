/*
 * Describes a task package: id, name, URL, a list of file MD5s, package name, toast text and an
 * auto-install flag.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagTaskInfo {
    public String id;
    public String name;
    public String url;
    public List<String> file_md5;
    public String pkg;
    public String toast;
    public int install_auto;
}
