package com.holtek.libHTBodyfat;

/**
 * Stand-in for the Holtek body-fat library (a vendor library no registry serves): the person a
 * body composition is estimated for. sex: 1 male, 0 female; height in cm; weight in kg.
 */
public class HTBodyBasicInfo {

    final int sex;
    final int age;
    final double weight;
    final int height;
    final int level;

    public HTBodyBasicInfo(int sex, int age, double weight, int height, int level) {
        this.sex = sex;
        this.age = age;
        this.weight = weight;
        this.height = height;
        this.level = level;
    }
}
