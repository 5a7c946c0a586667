/*
 * Public-field pair linking a journey profile id to one member id.
 */
package br.com.lordetia.esmeralda.rest.models;

public class JourneyProfileMember {
    public int journeyProfileId;
    public int memberId;
}
