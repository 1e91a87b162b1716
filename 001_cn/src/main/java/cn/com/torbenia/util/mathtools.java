/*
 * Static helpers that find the index of the smallest or largest value in an int array, scanning
 * only up to the first negative element, and that test whether a string holds only decimal digits.
 */
package cn.com.torbenia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mathtools 
{
	/**
	 * 找到非负数组中最小数的位置
	 * @param nums
	 * 需要检测的数组
	 * @return 找到的最小数在数组中的位置(只比较第一个负值之前的元素),若数组为空,则返回-1
	 */
	public static int getMinNonnegative(int[] nums)
	{
		// Index 0 is the starting candidate and its sign is not checked. The strict comparison
		// keeps the earliest index on ties, so {3,1,1,-2,0} gives 1. Only an empty array gives -1.
		int min=0;
		int count=nums.length;
		for(int i=1;i<count;i++)
		{
			if(nums[i]<0)
			{
				//存在负值
				count--;
				break;
			}
			min=(nums[i]<nums[min])?i:min;
		}
		if(count<=0)
			min=-1;
		return min;
	}
	
	/**
	 * 找到非负数组中最大数的位置
	 * @param nums
	 * 需要检测的数组
	 * @return 找到的最大数在数组中的位置(只比较第一个负值之前的元素),若数组为空,则返回-1
	 */
	public static int getMaxNonnegative(int[] nums)
	{
		int max=0;
		int count=nums.length;
		for(int i=1;i<count;i++)
		{
			if(nums[i]<0)
			{
				//存在负值
				count--;
				break;
			}
			max=(nums[i]>nums[max])?i:max;
		}
		if(count<=0)
			max=-1;
		return max;
	}
	
	/**
	 * 判断给出的字符串是否是数字
	 * @param inputStr
	 * 给出的字符串
	 * @return 如果给出的字符串是数字,返回为true<br>
	 * 否则,false
	 */
	public static boolean isMathString(String inputStr)
	{
		if ((inputStr==null)||(inputStr.length()==0))
			return false;
		// Any character outside 0-9, including '-' or '.', lets find succeed, so "12" gives true
		// while "-5" and "1.5" give false.
		String patternStr = "[^0-9]+";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(inputStr);
		if(!matcher.find()){
			return true;
		}
		return false;
	}
}
