package com.miviza.okdrksdk.enums

/**
 * Callers may switch on these constants or match them by name, so renaming or removing one breaks
 * them.
 */
enum class ErrorResults(){
    DRK_noInternet, //no internet available (device)
    DRK_deviceNotPersonalized, //there are no records of this device being personalized(device)
    /**
     * Device-side counterpart of DRK_deviceAlreadyPersonalized below; the two are distinct
     * constants and compare unequal.
     */
    DRK_devicePersonalized, //this device is already personalized (device)
    DRK_generalError,
    DRK_encryptionNotSupported, //Encryption could not be performed. (device)
    DRK_couldNotMakeUrl, //A URL could not be formed in order to post to the API (device)
    DRK_unableToFetchToken, //unable to fetch token from API (data)
    DRK_deviceAlreadyPersonalized, //this device is already personalized(data)
    DRK_dataParsingError, //unable to parse data from API (data)
    DRK_noKeysWithThisDevice, //There are no records of this device being personalized. (data)
    DRK_initializationError, //showed up when trying to activate DRK
    /**
     * The BLE entries from here on report adapter states and module connection problems rather
     * than API results.
     */
    DRK_bleErrorNotSupported, //(BLE) Indicates that bluetooth is not supported
    DRK_noBLE, //(BLE) NO Bluetooth
    DRK_bleErrorUnknown, //(BLE) Indicates that bluetooth changed to an unknown state
    DRK_bleErrorResetting, //(BLE) Indicates that bluetooth is resetting
    DRK_bleErrorOff, //(BLE) indicates that bluetooth is off
    DRK_bleErrorModuleConnection, //(BLE) indicates that a connection to the module could not be made
    DRK_bleErrorData, //(BLE) indicates that something went wrong with the data
    DRK_bleErrorNoModulesFound //( BLE) no modules found
}
