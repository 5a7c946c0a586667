package br.com.lordetia.esmeralda.events;

/**
 * Asks for the team members to be fetched again from the server.
 */
public class SyncTeamMembersEvent {
}
