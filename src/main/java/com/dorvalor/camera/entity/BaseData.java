package com.dorvalor.camera.entity;

/**
 * 基本JSON结构体类
 */
public class BaseData {
}
