/*
 * Gives the MSP edition its own name and description, keeping build 14610 and inheriting
 * SDPComponent's dependency list and patch-type comparison.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

    public MSPComponent(){
        super();
    }

    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
        //No I18N
    }
    public String description() {
        return "ServiceDesk Plus MSP";  //No I18N
    }

    public String version() {
        return "14610";   //No I18N
    }

}
