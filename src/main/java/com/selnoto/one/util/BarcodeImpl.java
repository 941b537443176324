/*
 * Generates barcode images on Android: the standard name picks a ZXing writer, which encodes the
 * text into a BitMatrix, and generateBitmap paints that matrix into a black and white bitmap and
 * compresses it to PNG bytes.
 */
package com.selnoto.one.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.codename1.io.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BarcodeImpl {
    
    /**
     * Accepted standard names are UPC_A, EAN_13, CODE_128, PDF_417 and QR_CODE, matched exactly.
     * Any other name leaves the matrix null, and an encoding error or a null standard is caught
     * and logged, so in both cases the method returns null instead of throwing.
     */
    public byte[] generate(String code, String standard, int width, int height) {
        
        Log.p("Barcode: " + code);
        Log.p("Format:  " + standard);
        
        BitMatrix bitMatrix = null;

        try {
            
            if (standard.equals("UPC_A")) {
        
                UPCAWriter upcaWriter = new UPCAWriter();
                bitMatrix = upcaWriter.encode(code, BarcodeFormat.UPC_A, width, height);
                
            } else
            
            if (standard.equals("EAN_13")) {
        
                EAN13Writer ean13Writer = new EAN13Writer();
                bitMatrix = ean13Writer.encode(code, BarcodeFormat.EAN_13, width, height);
                
            } else
            
            if (standard.equals("CODE_128")) {
                
                Code128Writer cde128Writer = new Code128Writer();
                bitMatrix = cde128Writer.encode(code, BarcodeFormat.CODE_128, width, height);
                
            } else
            
            if (standard.equals("PDF_417")) {
                
                PDF417Writer pdf417Writer = new PDF417Writer();
                bitMatrix = pdf417Writer.encode(code, BarcodeFormat.PDF_417, width, height);
                
            } else
            
            if (standard.equals("QR_CODE")) {
                
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                Map<EncodeHintType,Object> hintsMap = new HashMap<EncodeHintType,Object>();
                // Sets the QR quiet zone to one module instead of the writer's default.
                hintsMap.put(EncodeHintType.MARGIN, 1);
                bitMatrix = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, width, height, hintsMap);
                
            };
            
        } catch (Exception e) {
            Log.e(e);
        }
        
        return bitMatrix != null ? generateBitmap(bitMatrix) : null;
    }
    
    private byte[] generateBitmap(BitMatrix matrix) {
        
        Log.p("generateBitmap");
        
        // The size comes from the matrix, not the requested width and height, because a writer can
        // return a larger matrix than asked for.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        
        Bitmap barcodeBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for (int x = 0; x < matrixWidth; x++) {
            for (int y = 0; y < matrixHeight; y++) {
                // Each matrix cell becomes exactly one pixel: set cells are black and clear cells
                // are white.
                barcodeBitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        barcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
    
    public boolean isSupported() {
        return true;
    }
    
}
