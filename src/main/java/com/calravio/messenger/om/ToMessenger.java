package com.calravio.messenger.om;

import com.google.gson.annotations.SerializedName;

/**
 * Class holding the JSON response sent to Messenger FB servers
 */
public class ToMessenger {

  /**
   * Gson writes this field under the key messaging_type. Every new instance starts with RESPONSE
   * until setMessagingType changes it.
   */
  @SerializedName("messaging_type")
  private String messagingType = "RESPONSE";

  private User recipient;

  private OutboundMessage message;

  /**
   * @return User
   */
  public User getRecipient() {
    return recipient;
  }

  /**
   * @param recipient
   */
  public void setRecipient(User recipient) {
    this.recipient = recipient;
  }

  /**
   * @return OutboundMessage
   */
  public OutboundMessage getMessage() {
    return message;
  }

  /**
   * @param message
   */
  public void setMessage(OutboundMessage message) {
    this.message = message;
  }

  /**
   * @return messagingType
   */
  public String getMessagingType() {
    return messagingType;
  }

  /**
   * @param messagingType
   */
  public void setMessagingType(String messagingType) {
    this.messagingType = messagingType;
  }

}
