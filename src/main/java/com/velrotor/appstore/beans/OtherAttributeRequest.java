/*
 * A serializable bean holding ten general-purpose attributes tied to a productCode. They are three
 * strings, a key, three integers, a double and a float, each in a boxed field with a plain getter
 * and setter. Nothing is validated or defaulted, so every field left unset stays null.
 */
package com.velrotor.appstore.beans;

import java.io.Serializable;

/**
 * The other AID attributes that ContextService.otherQuery and otherSave post.
 */
public class OtherAttributeRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private String productCode;
    private String varStrOne;
    private String varStrTwo;
    private String varStrThree;
    /**
     * Boxed like the other numbers, so it may be null; the test sets it to 1 next to the three
     * integer slots.
     */
    private Integer key;
    private Integer varIntOne;
    private Integer varIntTwo;
    private Integer varIntThree;
    private Double varDouble;
    /**
     * A Float, so the 2.5f the test sets comes back in the reply as the text "2.5"; the same test
     * sends a non-ASCII varStrOne and expects it back unchanged.
     */
    private Float varFloat;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getVarStrOne() {
        return varStrOne;
    }

    public void setVarStrOne(String varStrOne) {
        this.varStrOne = varStrOne;
    }

    public String getVarStrTwo() {
        return varStrTwo;
    }

    public void setVarStrTwo(String varStrTwo) {
        this.varStrTwo = varStrTwo;
    }

    public String getVarStrThree() {
        return varStrThree;
    }

    public void setVarStrThree(String varStrThree) {
        this.varStrThree = varStrThree;
    }

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public Integer getVarIntOne() {
        return varIntOne;
    }

    public void setVarIntOne(Integer varIntOne) {
        this.varIntOne = varIntOne;
    }

    public Integer getVarIntTwo() {
        return varIntTwo;
    }

    public void setVarIntTwo(Integer varIntTwo) {
        this.varIntTwo = varIntTwo;
    }

    public Integer getVarIntThree() {
        return varIntThree;
    }

    public void setVarIntThree(Integer varIntThree) {
        this.varIntThree = varIntThree;
    }

    public Double getVarDouble() {
        return varDouble;
    }

    public void setVarDouble(Double varDouble) {
        this.varDouble = varDouble;
    }

    public Float getVarFloat() {
        return varFloat;
    }

    public void setVarFloat(Float varFloat) {
        this.varFloat = varFloat;
    }
}
