/*
 * Wraps a list of push tag strings under TagList.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagPushTags {

    public List<String> TagList;
}
