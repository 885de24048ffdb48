/*
 * Reflection helpers that move values between two objects by matching field names. copyTo walks
 * public fields, including inherited ones, and needs each of them to exist in the target.
 * updateFrom and setFrom walk only the fields declared directly on the target class and skip any
 * that the source lacks. Each method makes fields accessible for the read and the write, then
 * restores the accessible flag.
 */
package net.taldatec.transaction;

import java.lang.reflect.Field;

/**
 * helper method for Bean stuff
 */
public class BeanUtil
{
    /**
     * copy matching public fields; fails if the target lacks one of them
     *
     */
    public static void copyTo(Object from, Object to)
        throws NoSuchFieldException, SecurityException, IllegalArgumentException,
            IllegalAccessException
    {
        // getFields returns only public fields, including inherited ones. getField on the target
        // throws NoSuchFieldException when a name is missing, which ends the copy part-way with
        // the earlier fields already written.
        for (Field f : from.getClass().getFields())
        {
            Field fto = to.getClass().getField(f.getName());
            if (fto != null)
            {
                boolean fromAccessible = f.isAccessible();
                if (!fromAccessible)
                {
                    f.setAccessible(true);
                }
                boolean toAccessible = fto.isAccessible();
                if (!toAccessible)
                {
                    fto.setAccessible(true);
                }
                // The value is copied as is, including null; a type mismatch raises
                // IllegalArgumentException.
                fto.set(to, f.get(from));
                if (!toAccessible)
                {
                    fto.setAccessible(toAccessible);
                }
                if (!fromAccessible)
                {
                    f.setAccessible(fromAccessible);
                }
            }
        }
    }

    /**
     * copy differing fields to persistent bean, treating empty strings as null
     *
     */
    public static boolean updateFrom(Object to, Object from)
    {
        // Set when any field of to, or of a nested object reached by recursion, is assigned.
        boolean change = false;

        for (Field fto : to.getClass().getDeclaredFields())
        {
            try
            {
                // The id field is never touched, so the target keeps its identity.
                if (!fto.getName().equals("id"))
                {
                    Field f = from.getClass().getDeclaredField(fto.getName());
                    boolean toAccessible = fto.isAccessible();
                    if (!toAccessible)
                    {
                        fto.setAccessible(true);
                    }
                    boolean fromAccessible = f.isAccessible();
                    if (!fromAccessible)
                    {
                        f.setAccessible(true);
                    }

                    Object toValue = fto.get(to);
                    Object fromValue = f.get(from);

                    // no empty strings in from
                    if (fromValue != null)
                    {
                        // Strings are trimmed on both sides and blank ones become null. For
                        // example, from.name = "  Ann " is compared and written as "Ann", and
                        // to.name = " " counts as empty.
                        if (fromValue instanceof String)
                        {
                            String s = (String) fromValue;
                            s = s.trim();
                            fromValue = s.isEmpty() ? null : s;
                        }
                    }

                    // no empty strings in to
                    if (toValue != null)
                    {
                        if (toValue instanceof String)
                        {
                            String s = (String) toValue;
                            s = s.trim();
                            toValue = s.isEmpty() ? null : s;
                        }
                    }

                    // only if the value from FROM is not empty
                    if (toValue == null)
                    {
                        // If the target is empty, it takes the source value when there is one.
                        if (fromValue != null)
                        {
                            fto.set(to, fromValue);
                            change = true;
                        }
                    }
                    else if (fromValue != null)
                    {
                        // for partner fiels, we descend only, no replacement
                        if (!toValue.getClass().getName().startsWith("java."))
                        {
                            // Both values are set and the value's class is outside java.*: the
                            // nested object is updated field by field rather than replaced, and a
                            // change inside it counts as a change here.
                            if (updateFrom(toValue, fromValue))
                            {
                                change = true;
                            }
                        }
                        else
                        {
                            // For java.* types such as String or Integer the two values are
                            // compared with equals, so Integer 5 against Integer 5 is no change.
                            if (!toValue.equals(fromValue))
                            {
                                fto.set(to, fromValue);
                                change = true;
                            }
                        }
                    }
                    else
                    {
                        // The target has a value but the source is null or blank, so the target is
                        // cleared. For example, to.city = "Rome" with from.city = "" becomes null
                        // and reports a change.
                        fto.set(to, fromValue);
                        change = true;
                    }


                    if (!toAccessible)
                    {
                        fto.setAccessible(toAccessible);
                    }
                    if (!fromAccessible)
                    {
                        f.setAccessible(fromAccessible);
                    }
                }
            }
            catch (Exception ex)
            {
                // fields missing in the source or not settable are skipped
            }
        }

        return change;
    }

    /**
     * set from.fields to to.fields
     *
     */
    public static void setFrom(Object to, Object from)
    {
        // Unlike updateFrom, this overwrites every same-named field, including id and null values,
        // with no trimming or comparison.
        for (Field fto : to.getClass().getDeclaredFields())
        {
            try
            {
                Field f = from.getClass().getDeclaredField(fto.getName());
                boolean toAccessible = fto.isAccessible();
                if (!toAccessible)
                {
                    fto.setAccessible(true);
                }
                boolean fromAccessible = f.isAccessible();
                if (!fromAccessible)
                {
                    f.setAccessible(true);
                }

                Object fromValue = f.get(from);
                fto.set(to, fromValue);

                if (!toAccessible)
                {
                    fto.setAccessible(toAccessible);
                }
                if (!fromAccessible)
                {
                    f.setAccessible(fromAccessible);
                }
            }
            catch (Exception ex)
            {
                // skip fields that do not exist in source
            }
        }
    }
}
