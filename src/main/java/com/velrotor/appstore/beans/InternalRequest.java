/*
 * A serializable bean carrying seven optional AID attributes: six strings and one integer. Each
 * field has a plain getter and setter with no checks, so any field left unset stays null. The test
 * fills only productCode, coordinate and exchange before saving, then reads coordinate and
 * exchange back from the reply.
 */
package com.velrotor.appstore.beans;

import java.io.Serializable;

/**
 * The internal AID attributes that ContextService.internalQuery and internalSave post.
 */
public class InternalRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private String coordinate;
    private String geography;
    private String imagePath;
    private String productCode;
    private String propsCodesNums;
    private String textPath;
    /**
     * Boxed, so an unset exchange stays null rather than 0; the test sets 7 and expects the reply
     * to give "7".
     */
    private Integer exchange;

    public String getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public String getGeography() {
        return geography;
    }

    public void setGeography(String geography) {
        this.geography = geography;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getPropsCodesNums() {
        return propsCodesNums;
    }

    public void setPropsCodesNums(String propsCodesNums) {
        this.propsCodesNums = propsCodesNums;
    }

    public String getTextPath() {
        return textPath;
    }

    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public Integer getExchange() {
        return exchange;
    }

    public void setExchange(Integer exchange) {
        this.exchange = exchange;
    }
}
