/*
 * Carries a RestoFeature, an image resource id and a text label, all set through setters;
 * CommonActionBarActivity.getDrawerItem fills one from its three arguments.
 */
package com.elvania.syncserver.localsync.vo;

public class RestoDrawerItem {

    RestoFeature restoFeature;
    int imgResourceId;
    String text;

    public RestoFeature getRestoFeature() {
        return restoFeature;
    }

    public void setRestoFeature(RestoFeature restoFeature) {
        this.restoFeature = restoFeature;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }

    public void setImgResourceId(int imgResourceId) {
        this.imgResourceId = imgResourceId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
