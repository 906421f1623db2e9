/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: the details of one
 * place (answer of a detail search, which the app never starts; it only names the type).
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
