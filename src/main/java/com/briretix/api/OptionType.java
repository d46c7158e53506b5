package com.briretix.api;

// represents the option type (either put or call option)
public enum OptionType {
    // each type is identified by a single capital letter code
    PUT   ("P"),
    CALL  ("C");

    private String code;

    OptionType(String code) {
        this.code = code;
    }

    /**
     * Matches "P" or "C" exactly; lowercase, other or null codes return null.
     */
    public static OptionType fromCode(String code){
        for(OptionType type : values()){
            if(type.code.equals(code))
                return type;
        }

        return null;
    }
}
