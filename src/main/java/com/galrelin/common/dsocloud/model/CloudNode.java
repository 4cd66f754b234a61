/*
 * Tree node with a name, position, size and child nodes; it prints as its name.
 */
package com.galrelin.common.dsocloud.model;

import java.util.List;

public class CloudNode{
	public String name;
	public int position;
	public List<CloudNode> children;
	public int size;
	
	@Override
	public String toString(){
		return name;
	}
}
