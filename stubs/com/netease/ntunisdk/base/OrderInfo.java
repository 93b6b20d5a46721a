// Stand-in for the game framework's purchase order; SdkCafe takes it only as the type of
// checkOrder's argument and reads nothing from it.
package com.netease.ntunisdk.base;

public class OrderInfo {
}
