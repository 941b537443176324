/*
 * Forwards every ScaleECR method unchanged to a ScaleECRImpl made in the constructor. Its JSON
 * results, return values and thrown exceptions are exactly those of that implementation.
 */
package com.selnoto.one.device;

public class ScaleECRStub implements ScaleECR{
    
    /**
     * Lives as long as this stub, so the driver that connect sets up inside it persists across
     * calls on the stub.
     */
    private ScaleECRImpl impl;
    
    public ScaleECRStub() {
        impl = new ScaleECRImpl();
    }

    @Override
    public String getAbbreviation(int unit) {
        return impl.getAbbreviation(unit);
    }

    @Override
    public int getLastUnit() {
        return impl.getLastUnit();
    }

    @Override
    public String getUnit() {
        return impl.getUnit();
    }

    @Override
    public int getLastMultiplier() {
        return impl.getLastMultiplier();
    }

    @Override
    public String getLastStatus() {
        return impl.getLastStatus();
    }

    @Override
    public String setUnit(String unit) {
        return impl.setUnit(unit);
    }

    @Override
    public String zeroScale() {
        return impl.zeroScale();
    }

    @Override
    public boolean isInMotion(String data) {
        return impl.isInMotion(data);
    }

    @Override
    public boolean isAtZero(String data) {
        return impl.isAtZero(data);
    }

    @Override
    public boolean isUnderCapacity(String data) {
        return impl.isUnderCapacity(data);
    }

    @Override
    public boolean isOverCapacity(String data) {
        return impl.isOverCapacity(data);
    }

    @Override
    public boolean isFaultCalibration(String data) {
        return impl.isFaultCalibration(data);
    }

    @Override
    public String getStatus() {
        return impl.getStatus();
    }

    @Override
    public String getWeight() {
        return impl.getWeight();
    }

    @Override
    public String disconnect() {
        // Returns the Status JSON of ScaleECRImpl.disconnect; it is safe to call before connect.
        return impl.disconnect();
    }

    @Override
    public String connect(String port) {
        // Replaces the driver inside the same ScaleECRImpl instance, closing any earlier one
        // first.
        return impl.connect(port);
    }
    
    @Override
    public boolean isSupported() {
        // Always true, because ScaleECRImpl.isSupported returns true unconditionally.
        return impl.isSupported();
    }
    
}
