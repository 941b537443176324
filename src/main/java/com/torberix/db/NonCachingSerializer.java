package com.torberix.db;

public abstract interface NonCachingSerializer {

}
