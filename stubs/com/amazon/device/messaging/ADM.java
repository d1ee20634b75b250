// Stand-in for Amazon Device Messaging: the app holds a field of this type and calls none of it.
package com.amazon.device.messaging;

public class ADM {
}
