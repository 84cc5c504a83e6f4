// Stand-in for Firebase's entry point (no registry serves Firebase).
package com.google.firebase

object Firebase
