/*
 * Holds a result code with an untyped payload in data1, which is null when only the code is given.
 */
package de.dordatia.homecharger.pairing;

public class PairingResult {
    public int resultCode;
    public Object data1;

    public PairingResult(int resultCode){
        this(resultCode,null);
    }

    public PairingResult(int resultCode, Object data1){
        this.resultCode=resultCode;
        this.data1=data1;
    }
}
