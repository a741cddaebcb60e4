package com.brirotro.sdk.vital.ete;

/**
 * The user that the ETE analytics computes for: age in years, gender (1 female, 2 male), height in
 * cm, weight in kg, and the account its learned values are kept under.
 */
public class ETEParameter {
    public int age;
    public int gender;
    public int height;
    public int weight;
    public String accountId;
}
