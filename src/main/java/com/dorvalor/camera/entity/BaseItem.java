package com.dorvalor.camera.entity;

import java.io.Serializable;

/**
 *  基本项目实体类  实现序列化接口
 */
public class BaseItem implements Serializable{

}
