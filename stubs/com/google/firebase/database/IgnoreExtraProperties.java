// Stand-in for Firebase Realtime Database's IgnoreExtraProperties: the stand-in always ignores
// keys that a class has no setter for. See FirebaseDatabase.java.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
