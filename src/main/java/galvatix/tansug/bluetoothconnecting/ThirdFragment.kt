/*
 * Holds just two file-private argument key constants and no other code.
 */
package galvatix.tansug.bluetoothconnecting

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
