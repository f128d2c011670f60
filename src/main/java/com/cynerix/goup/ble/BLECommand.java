/*
 * Holds the fixed 20-byte frames that handlers hand to DeviceManager as sendData, plus frames laid
 * out like replies. Each array starts zero-filled or as a literal, and the static initializer
 * writes ASCII tags at the front and marker bytes at the end. These are the same trailing values
 * the handlers look for at the end of reply frames, such as 0xFA in GetAllDayHandler and EE EE in
 * the settings handlers. The arrays are shared and mutable, and handlers hold references to them
 * rather than copies, so a write into any element changes that frame for every handler using it.
 */
package com.cynerix.goup.ble;

public class BLECommand {
    /**
     * Every frame is exactly 20 bytes: the literal arrays are spelled out in full, while each new
     * byte[20] stays all zero except for the indexes set in the static block below.
     */
    public static final byte[] Link_Command_Write = new byte[20],
            Link_Command_Read = new byte[20],
            Get_Setting_Write = new byte[20],
            Get_All_Run_Data_Write = new byte[20],
            Get_One_Run_Data_Write = new byte[20],
            Get_None_Run_Data_Read = new byte[]{
                    'R', 'U', 'N', (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0x01, (byte) 0xFB
            },
    Get_All_Daily_Data_Write = new byte[20],
            Get_One_Date_Data_Write = new byte[20],
            Get_None_Date_Data_Read = new byte[]{
                    'D', 'A', 'I', 'L', 'Y',
                    0x00, 0x00, 0x00, // 8
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFA
            },
    Get_All_Sleep_Data_Write = new byte[20],
            Get_One_Sleep_Data_Write = new byte[20],
            Get_None_Sleep_Data_Read = new byte[]{
                    'S', 'L', 'E', 'E', 'P',
                    0x00, 0x00, 0x00, // 8
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFC
            },
    End_Code_Read = new byte[]{
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    },
    Delete_All_Data_Write = new byte[20],
            Delete_All_Data_Read = new byte[20],
            End_Connect_BLE_Write = new byte[20], // "END"
            End_Connect_BLE_Read = new byte[20],
            Get_Current_Data_Write = new byte[20], // "CURRENT"
            Set_Stride = new byte[20];

    static {
        // Link frames begin with EE EE and are otherwise zero; LinkHandler accepts only replies
        // whose hex text starts with "ee ee ".
        Link_Command_Write[0] = (byte) 0xEE;
        Link_Command_Write[1] = (byte) 0xEE;
        Link_Command_Read[0] = (byte) 0xEE;
        Link_Command_Read[1] = (byte) 0xEE;

        // The settings request carries its marker at the end instead, at indexes 18 and 19,
        // matching the "ee ee" tail that GetSettingsHandler and GetAllSettingsHandler look for.
        Get_Setting_Write[18] = (byte) 0xEE;
        Get_Setting_Write[19] = (byte) 0xEE;

        // "RUN" at 0–2, zeros at 3–16, then FF FF FB.
        Get_All_Run_Data_Write[0] = 'R';
        Get_All_Run_Data_Write[1] = 'U';
        Get_All_Run_Data_Write[2] = 'N';
        Get_All_Run_Data_Write[17] = (byte) 0xFF;
        Get_All_Run_Data_Write[18] = (byte) 0xFF;
        Get_All_Run_Data_Write[19] = (byte) 0xFB;

        // Differs from the all-run frame only at index 18, 0x01 instead of 0xFF;
        // Get_None_Run_Data_Read has the same tail but 0xFF at 3–16.
        Get_One_Run_Data_Write[0] = 'R';
        Get_One_Run_Data_Write[1] = 'U';
        Get_One_Run_Data_Write[2] = 'N';
        Get_One_Run_Data_Write[17] = (byte) 0xFF;
        Get_One_Run_Data_Write[18] = (byte) 0x01;
        Get_One_Run_Data_Write[19] = (byte) 0xFB;

        // "DAILY" at 0–4 and 0xFA last, with zeros between.
        Get_All_Daily_Data_Write[0] = 'D';
        Get_All_Daily_Data_Write[1] = 'A';
        Get_All_Daily_Data_Write[2] = 'I';
        Get_All_Daily_Data_Write[3] = 'L';
        Get_All_Daily_Data_Write[4] = 'Y';
        Get_All_Daily_Data_Write[19] = (byte) 0xFA;

        // Ends up byte-for-byte equal to Get_All_Daily_Data_Write, yet they are separate arrays,
        // so writing into one leaves the other unchanged.
        Get_One_Date_Data_Write[0] = 'D';
        Get_One_Date_Data_Write[1] = 'A';
        Get_One_Date_Data_Write[2] = 'I';
        Get_One_Date_Data_Write[3] = 'L';
        Get_One_Date_Data_Write[4] = 'Y';
        Get_One_Date_Data_Write[19] = (byte) 0xFA;

        // Writes the values the literal already holds, so the frame keeps its declared layout:
        // tag, zeros at 5–7, 0xFF at 8–18, 0xFA at 19.
        Get_None_Date_Data_Read[0] = 'D';
        Get_None_Date_Data_Read[1] = 'A';
        Get_None_Date_Data_Read[2] = 'I';
        Get_None_Date_Data_Read[3] = 'L';
        Get_None_Date_Data_Read[4] = 'Y';
        Get_None_Date_Data_Read[8] = (byte) 0xFF;
        Get_None_Date_Data_Read[9] = (byte) 0xFF;
        Get_None_Date_Data_Read[10] = (byte) 0xFF;
        Get_None_Date_Data_Read[11] = (byte) 0xFF;
        Get_None_Date_Data_Read[12] = (byte) 0xFF;
        Get_None_Date_Data_Read[13] = (byte) 0xFF;
        Get_None_Date_Data_Read[14] = (byte) 0xFF;
        Get_None_Date_Data_Read[15] = (byte) 0xFF;
        Get_None_Date_Data_Read[16] = (byte) 0xFF;
        Get_None_Date_Data_Read[17] = (byte) 0xFF;
        Get_None_Date_Data_Read[18] = (byte) 0xFF;
        Get_None_Date_Data_Read[19] = (byte) 0xFA;

        // Same layout as the daily frames but with "SLEEP" and 0xFC, the tail GetSleepHandler
        // matches.
        Get_All_Sleep_Data_Write[0] = 'S';
        Get_All_Sleep_Data_Write[1] = 'L';
        Get_All_Sleep_Data_Write[2] = 'E';
        Get_All_Sleep_Data_Write[3] = 'E';
        Get_All_Sleep_Data_Write[4] = 'P';
        Get_All_Sleep_Data_Write[19] = (byte) 0xFC;

        // Equal in content to Get_All_Sleep_Data_Write.
        Get_One_Sleep_Data_Write[0] = 'S';
        Get_One_Sleep_Data_Write[1] = 'L';
        Get_One_Sleep_Data_Write[2] = 'E';
        Get_One_Sleep_Data_Write[3] = 'E';
        Get_One_Sleep_Data_Write[4] = 'P';
        Get_One_Sleep_Data_Write[19] = (byte) 0xFC;

        // As with the daily frame, the result equals the literal: 0xFF at 8–18 and 0xFC at 19.
        Get_None_Sleep_Data_Read[0] = 'S';
        Get_None_Sleep_Data_Read[1] = 'L';
        Get_None_Sleep_Data_Read[2] = 'E';
        Get_None_Sleep_Data_Read[3] = 'E';
        Get_None_Sleep_Data_Read[4] = 'P';
        Get_None_Sleep_Data_Read[8] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[9] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[10] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[11] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[12] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[13] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[14] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[15] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[16] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[17] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[18] = (byte) 0xFF;
        Get_None_Sleep_Data_Read[19] = (byte) 0xFC;

        // The delete request and its expected reply share one layout: zeros at 0–16, then FF FF
        // FD.
        Delete_All_Data_Write[17] = (byte) 0xFF;
        Delete_All_Data_Write[18] = (byte) 0xFF;
        Delete_All_Data_Write[19] = (byte) 0xFD;

        Delete_All_Data_Read[17] = (byte) 0xFF;
        Delete_All_Data_Read[18] = (byte) 0xFF;
        Delete_All_Data_Read[19] = (byte) 0xFD;

        // "END" at 0–2 followed by seventeen zero bytes; the read frame below is identical.
        End_Connect_BLE_Write[0] = 'E';
        End_Connect_BLE_Write[1] = 'N';
        End_Connect_BLE_Write[2] = 'D';

        End_Connect_BLE_Read[0] = 'E';
        End_Connect_BLE_Read[1] = 'N';
        End_Connect_BLE_Read[2] = 'D';

        // "CURRENT" fills 0–6; 7–19 stay zero.
        Get_Current_Data_Write[0] = 'C';
        Get_Current_Data_Write[1] = 'U';
        Get_Current_Data_Write[2] = 'R';
        Get_Current_Data_Write[3] = 'R';
        Get_Current_Data_Write[4] = 'E';
        Get_Current_Data_Write[5] = 'N';
        Get_Current_Data_Write[6] = 'T';

        // Only the tag "REGU" is written; indexes 4–19 remain zero here.
        Set_Stride[0] = 'R';
        Set_Stride[1] = 'E';
        Set_Stride[2] = 'G';
        Set_Stride[3] = 'U';
    }
}
