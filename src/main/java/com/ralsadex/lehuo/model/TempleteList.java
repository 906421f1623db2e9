/*
 * TempleteList declares only a serialVersionUID and no other members.
 */
package com.ralsadex.lehuo.model;

import java.io.Serializable;

public class TempleteList implements Serializable{
    private static final long serialVersionUID = 1L;
}
