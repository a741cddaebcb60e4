/*
 * Stores a person's identity and body measurements, builds a composite key from some of them, and
 * maps integer codes to Gender and Ethnicity. Both enums decode by ordinal and fall back to their
 * first constant.
 */
package com.brirotro.sdk.model;

import java.io.Serializable;

public class Profile implements Serializable {
    public String id;
    public String name;
    public Integer age;
    public Gender gender;
    public Ethnicity ethnicity;

    public Integer height;
    public Integer weight;

    public String position;

    /**
     * Joins id, name, age, gender and ethnicity with underscores, so id "7", name "Ann", age 30,
     * F, W gives "7_Ann_30_F_W". gender and ethnicity must be non-null. Height, weight and
     * position are left out, so profiles that differ only in those share a key.
     */
    public String getKey() {
        return id + "_" + name + "_" + age + "_" + gender.toString() + "_" + ethnicity.toString();
    }

    /**
     * position is not set here and stays null.
     */
    public Profile(String id, String name, int age, Gender gender, int height, int weight, Ethnicity ethnicity) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.gender = gender;

        this.height = height;
        this.weight = weight;
        this.ethnicity = ethnicity;
    }

    @Override
    public String toString() {
        return "Person{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", age=" + age +
                ", gender=" + gender +
                ", ethnicity=" + ethnicity +

                ", height=" + height +
                ", weight=" + weight +

                ", position='" + position + '\'' +
                '}';
    }

    public enum Ethnicity {
        A,
        B,
        H,
        N,
        P,
        W;

        /**
         * Matches by ordinal, so reordering the constants changes the mapping; 0 gives A, 5 gives
         * W, and -1 or 9 also give A.
         */
        public static Ethnicity valueOf(int i) {
            Ethnicity[] values = Ethnicity.values();
            for (Ethnicity value : values) {
                if (value.ordinal() == i) {
                    return value;
                }
            }
            return A;
        }

        public String toFullString() {
            switch (this) {
                case A:
                    return "Asian";
                case B:
                    return "Black";
                case H:
                    return "Hispanic";
                case N:
                    return "Native American";
                case P:
                    return "Pacific Islander";
                case W:
                    return "White";
            }
            return null;
        }
    }

    public enum Gender {
        F,
        M;

        /**
         * 1 gives M; 0 and every other value give F.
         */
        public static Gender valueOf(int i) {
            Gender[] values = Gender.values();
            for (Gender value : values) {
                if (value.ordinal() == i) {
                    return value;
                }
            }
            return F;
        }

        public String toFullString() {
            switch (this) {
                case F:
                    return "Female";
                case M:
                    return "Male";
            }
            return null;
        }
    }
}
