// Stand-in for Firebase Realtime Database's DatabaseError: the in-memory tree never fails, so
// none is ever made. See FirebaseDatabase.java.
package com.google.firebase.database;

public class DatabaseError {
}
