/*
 * Maps each ChannelTypes constant to a fixed name that getChannelId lowercases into channel ids,
 * for example MESSAGES to "EcsMessages", then "ecsmessages".
 */
package com.e1c.mobile.google;

public abstract class ChannelName {
  public static String nameOf(int channelType) {
    String name = null;
    if (channelType == ChannelTypes.DEFAULT) {
      name = "Default";
    } else if (channelType == ChannelTypes.MESSAGES) {
      name = "EcsMessages";
    } else if (channelType == ChannelTypes.CALLS) {
      name = "EcsCalls";
    } else {
      // Any unknown type throws NullPointerException.
      throw new NullPointerException();
    }
    return name;
  }
}
