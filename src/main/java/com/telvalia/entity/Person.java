/*
 * Serializable holder of a name, an age kept as text and a creation time, with no accessors.
 */
package com.telvalia.entity;

import java.io.Serializable;
import java.util.Date;

public class Person implements Serializable{

	private String name;
	
	private String age;
	
	private Date createTime;
	
	
}
