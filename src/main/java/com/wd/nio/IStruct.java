/*
 * Declares no members, so implementing it only tags a type as IStruct.
 */
package com.wd.nio;

public interface IStruct {

}
