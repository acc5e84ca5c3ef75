// Stand-in for the Face API contract class com.microsoft.projectoxford.face.contract.VerifyResult
// (not served by any registry). Only the fields the project reads.
package com.microsoft.projectoxford.face.contract;

/**
 * Reply of verify: whether two faces are the same person, and how sure the service is.
 */
public class VerifyResult {
    public boolean isIdentical;
    public double confidence;
}
