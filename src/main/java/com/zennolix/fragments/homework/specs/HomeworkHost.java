/*
 * Host contract: creates homework from a Specification and supplies the specification list.
 */
package com.zennolix.fragments.homework.specs;

import com.zennolix.models.Specification;

import java.util.ArrayList;

public interface HomeworkHost {

    void createHomework(Specification specification);

    ArrayList<Specification> getSpecifications();
}
