package com.briretix.api;

// represents some of the American regional market codes associated to the options exchanges
public enum OptionsRegionalMarketCode implements RegionalMarketCode{
    // represents the NYSE MKT exchange - id 'AMXO', internal code 'a'
    NYSE("AMXO", 'a', "NYSE MKT Stock Exchange"),
    // represents the Boston Options Exchange - id 'XBOE', internal code 'b'
    BOE("XBOE", 'b', "Boston Options Exchange"),
    // represents the Chicago Board Options Exchange - id 'CBOE', internal code 'c'
    CBOE("CBOE", 'c', "Chicago Board Options Exchange"),
    // represents the ISE Topaz options market - id 'ISET', internal code 'h'
    ISETopaz("ISET", 'h', "ISE Topaz"),
    // represents the International Securities Exchange - id 'ISEO', internal code 'i'
    ISE("ISEO", 'i', "International Securities Exchange"),
    // represents the Miami Options Exchange - id 'MIHI', internal code 'm'
    MiamiOptions("MIHI", 'm', "Miami Options Exchange"),
    // represents the ARCA options exchange - id 'XNYS', internal code 'n'
    ArcaOption("XNYS", 'n', "ARCA"),
    // represents the Nasdaq Stock Exchange - id 'XNDQ', internal code 'q'
    NasdaqSE("XNDQ", 'q', "Nasdaq Stock Exchange"),
    // represents the Nasdaq BX - id 'XBXO', internal code 't'
    NasdaqBX("XBXO", 't', "Nasdaq BX"),
    // represents the CBOE C2 Options - id 'C2OX', internal code 'w'
    C2("C2OX", 'w', "CBOE C2 Options"),
    // represents the Philadelphia Stock Exchange - id 'XPHO', internal code 'x'
    PhilyOptions("XPHO", 'x', "Philadelphia Stock Exchange");

    /**
     * Ids and one-letter codes are unique here, but several letters mean other exchanges in the
     * equity enum, e.g. 'n'.
     */
    private String id;
    private char code;
    private String description;

    /**
     * ArcaOption carries id "XNYS", which the equity enum uses for its NYSE constant.
     */
    OptionsRegionalMarketCode(String id, char code, String description) {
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
    public static OptionsRegionalMarketCode fromCode(String id){
        // Matches the four-letter id, not the one-letter code, case-sensitively.
        for(OptionsRegionalMarketCode code : values()){
            if(code.id.equals(id))
                return code;
        }

        // An unknown or null id returns null.
        return null;
    }
}
