package com.briretix.api;

// represents some of the American regional market codes associated to the equity exchanges
public enum EquityRegionalMarketCode implements RegionalMarketCode{
    // represents the NYSE MKT Stock Exchange - id 'XNYS', internal code 'a'
    NYSE("XNYS", 'a', "NYSE MKT Stock Exchange"),
    // represents the NASDAQ BX Stock Exchange - id 'XBOS', internal code 'b'
    NASDAQ("XBOS", 'b', "NASDAQ BX Stock Exchange"),
    // represents the National (Cincinnati) Stock Exchange - id 'XCIS', internal code 'c'
    Cincinnati("XCIS", 'c', "National (Cincinnati) Stock Exchange"),
    // represents the NASD ADF - id 'NADF', internal code 'd'
    NADF("NADF", 'd', "NASD ADF"),
    // represents the International Securities Exchange - id 'XISX', internal code 'i'
    ISE("XISX", 'i', "International Securities Exchange"),
    // represents the DirectEdge EDGA - id 'EDGA', internal code 'j'
    EDGA("EDGA", 'j', "DirectEdge EDGA"),
    // represents the DirectEdge EDGX - id 'EDGX', internal code 'k'
    EDGX("EDGX", 'k', "DirectEdge EDGX"),
    // represents the Chicago Stock Exchange (MidWest) - id 'CSMW', internal code 'm'
    ChicagoMidWest("CSMW", 'm', "Chicago Stock Exchange (MidWest)"),
    // represents the New York Stock Exchange - id 'NYSE', internal code 'n'
    NewYorkStockExchange("NYSE", 'n', "New York Stock Exchange"),
    // represents ARCA - id 'ARCX', internal code 'p'
    ARCA("ARCX",'p',"ARCA"),
    // represents the Nasdaq Market - id 'NSDQ', internal code 't'
    NASD("NSDQ", 't', "Nasdaq Market"),
    // represents CBSX - id 'CBSX', internal code 'w'
    CBSX("CBSX", 'w', "CBSX - Chicago Board of Options"),
    // represents the Philadelphia Stock Exchange - id 'XPHA', internal code 'x'
    Phily("XPHA", 'x', "Philadelphia Stock Exchange"),
    // represents BATS BYX - id 'BATY', internal code 'y'
    BatsY("BATY", 'y', "BATS BYX"),
    // represents BATS - id 'BATX', internal code 'z'
    BatsX("BATX", 'z', "BATS");

    /**
     * Each constant pairs a four-letter id with a one-letter code, both unique here; note the
     * constant NYSE carries id "XNYS", while id "NYSE" belongs to NewYorkStockExchange.
     */
    private String id;
    private char code;
    private String description;

    /**
     * The same id can mean another exchange in the options enum, e.g. "XNYS" there is ArcaOption.
     */
    EquityRegionalMarketCode(String id, char code, String description) {
        this.id = id;
        this.code = code;
        this.description = description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public char getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // looks up the market code by its id
    public static EquityRegionalMarketCode fromCode(String id){
        // Despite its name, the lookup matches the four-letter id, not the one-letter code, and is
        // case-sensitive.
        for(EquityRegionalMarketCode code : values()){
            if(code.id.equals(id))
                return code;
        }

        // An unknown or null id returns null, so callers must handle a missing exchange.
        return null;
    }
}
