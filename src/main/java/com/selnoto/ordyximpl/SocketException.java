package com.selnoto.ordyximpl;

import java.io.IOException;

public class SocketException extends IOException {
    
}
