/*
 * Mutable order description that the game fills through Lombok-generated setters.
 * PaymentListManager reads it when it asks the server for payment methods, and passes price on as
 * the long given here.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;

import lombok.Getter;
import lombok.Setter;

/**
 * What the game buys: its item id, its own order id, the price it shows, and the character and server.
 */
@Getter
@Setter
public class BranelinSDKPaymentInfo implements IPublic {
    private String itemID;
    private String cpOrderID;
    private long price;
    private String currency;
    private String characterName;
    private String characterID;
    private String serverName;
    private String serverID;
    private String region;
    private String cpExtraData;
}
