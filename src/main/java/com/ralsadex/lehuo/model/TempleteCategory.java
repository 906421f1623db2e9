/*
 * TempleteCategory groups TempleteTaskInfo entries under a type name given at construction. The
 * list starts empty, and the setter stores the given list object instead of copying it.
 */
package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TempleteCategory implements Serializable{
    private static final long serialVersionUID = 1L;
    private List<TempleteTaskInfo> tempList = new ArrayList<TempleteTaskInfo>();
    public TempleteCategory(String type) {
        typeName = type;
    }
    public List<TempleteTaskInfo> getTempleteTaskInfos() {
        return tempList;
    }
    public void setTempleteTaskInfos(List<TempleteTaskInfo> templeteTaskInfos) {
        this.tempList = templeteTaskInfos;
    }
    private String typeName;
    public String getType() {
        return typeName;
    }

    public void setType(String type) {
        this.typeName = type;
    }
}
