// Stand-in for Firebase Realtime Database's ValueEventListener: the callback interface of the in-memory
// database stand-in; see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
