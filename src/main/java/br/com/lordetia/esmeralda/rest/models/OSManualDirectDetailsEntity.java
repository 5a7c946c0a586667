package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

/**
 * Projects in which the employee may open a definitive manual OS.
 */
public class OSManualDirectDetailsEntity extends Ack {
    private List<Project> projects;

    public List<Project> getProjects() {
        return projects;
    }

    /**
     * type is the OS type the manual OS is created with.
     */
    public static class Project {
        private int id;
        private String name;
        private String type;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
