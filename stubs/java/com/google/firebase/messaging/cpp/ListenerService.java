// Stand-in for the Java part of Firebase's C++ SDK (not served): the service the game's messages go
// through. It keeps the real FirebaseMessagingService's behaviour and adds nothing.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ListenerService extends FirebaseMessagingService {
}
