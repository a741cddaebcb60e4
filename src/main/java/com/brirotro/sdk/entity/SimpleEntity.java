package com.brirotro.sdk.entity;

/**
 * A stored row that carries only its id. Base of the tables that schema upgrades add.
 */
public abstract class SimpleEntity {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
