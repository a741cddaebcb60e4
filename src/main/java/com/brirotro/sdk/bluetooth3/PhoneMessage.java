/*
 * Records the phone's maker, model, product name, OS version string and SDK level, for example
 * samsung, SM-G900, samsung, 6.0.1 and 23. Every getter and setter synchronizes on the instance,
 * so reads and writes through them see one another's updates, though the fields themselves are
 * public.
 */
package com.brirotro.sdk.bluetooth3;

public class PhoneMessage {

    public String brand;  //手机厂商  如：samsung
    public String model;  //如：SM-G900
    public String product; //品牌 如：samsung
    public String osVersion; //系统版本  如：6.0.1
    /**
     * Stored as a plain int such as 23; it stays 0 until setSdkVersion is called.
     */
    public int sdkVersion; //SDK版本  android23

    public synchronized String getBrand() {
        return brand;
    }

    public synchronized String getModel() {
        return model;
    }

    public synchronized String getOsVersion() {
        return osVersion;
    }

    public synchronized String getProduct() {
        return product;
    }

    public synchronized void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public synchronized void setModel(String model) {
        this.model = model;
    }

    public synchronized void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public synchronized void setProduct(String product) {
        this.product = product;
    }

    public synchronized void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public String toString() {
        return "PhoneMessage [brand=" + brand + ", model=" + model + ", product=" + product + ", osVersion=" + osVersion + ", sdkVersion=" + sdkVersion + "]";
    }

    public synchronized int getSdkVersion() {
        return sdkVersion;
    }
}
