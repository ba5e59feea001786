/*
 * Holds byte codes, with two int codes, that implementing classes share as implicitly public
 * static final constants.
 */
package com.daltevik.jturbo.tds;

public interface TokenConstants {
   int TOKEN_ONE = 1;
   int TOKEN_TWO = 2;
   byte TOKEN_79 = 121;
   byte TOKEN_7C = 124;
   /**
    * Each TOKEN_xx name is its value's unsigned hex, so TOKEN_A0 = -96 is 0xA0; values from 0x80
    * up read negative because byte is signed, so they match an unmasked byte from readByte or
    * peekByte but not one masked with 255.
    */
   byte TOKEN_A0 = -96;
   byte TOKEN_A1 = -95;
   byte TOKEN_A4 = -92;
   byte TOKEN_A5 = -91;
   byte TOKEN_A9 = -87;
   byte TOKEN_AA = -86;
   byte TOKEN_AB = -85;
   byte TOKEN_AC = -84;
   byte TOKEN_AD = -83;
   byte TOKEN_AE = -82;
   byte TOKEN_D1 = -47;
   byte TOKEN_E2 = -30;
   byte TOKEN_E3 = -29;
   byte TOKEN_E5 = -27;
   byte TOKEN_EE = -18;
   byte TOKEN_FD = -3;
   byte TOKEN_FE = -2;
   byte TOKEN_FF = -1;
   byte TOKEN_1F = 31;
   byte TOKEN_22 = 34;
   byte TOKEN_23 = 35;
   byte TOKEN_25 = 37;
   byte TOKEN_26 = 38;
   byte TOKEN_27 = 39;
   byte TOKEN_2D = 45;
   byte TOKEN_2F = 47;
   byte TOKEN_30 = 48;
   byte TOKEN_32 = 50;
   byte TOKEN_34 = 52;
   byte TOKEN_38 = 56;
   byte TOKEN_3A = 58;
   byte TOKEN_3B = 59;
   byte TOKEN_3C = 60;
   byte TOKEN_3D = 61;
   byte TOKEN_3E = 62;
   byte TOKEN_6A = 106;
   byte TOKEN_6C = 108;
   byte TOKEN_6D = 109;
   byte TOKEN_6E = 110;
   byte TOKEN_6F = 111;
   byte TOKEN_70 = 112;
   byte TOKEN_7A = 122;
}
