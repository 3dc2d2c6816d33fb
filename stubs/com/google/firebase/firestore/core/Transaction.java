// Stand-in for com.google.firebase.firestore.core.Transaction (firebase-firestore internal, not served): one
// attempt of a transaction against the in-memory store, which applies writes at once.
package com.google.firebase.firestore.core;

public class Transaction {
}
