package com.ralnevio.tengxiantututongcheng.data;

import java.io.Serializable;

/**
 * The forum server's answer to bbsforumpublish: the ids it published, and the points and experience awarded.
 */
public class PublishSetBean implements Serializable {

    public String bbsforumid;
    public String replyid;
    public String userid;
    public String type;
    public int add_jifen;
    public int add_empiric;
}
