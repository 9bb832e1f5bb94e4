/*
 * Holds only a private tag string taken from the class's simple name.
 */
package com.huawei.cloudapp;

public class ClassNameHolder {

    private static final String TAG = ClassNameHolder.class.getSimpleName();
}
