/*
 * Lists the two instruction kinds as enum constants: ESC and TSC.
 */
package com.prideza.sdk2.model;

/**
 * 指令类型
 */
public enum Instruction {
    ESC,
    TSC
}
