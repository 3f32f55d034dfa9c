// Stand-in for the application server's naming service (JNDI's initial context, named in jndi.properties): a
// name is the framework's bean of that name (BeanUtil, conf/beans.conf); the persistence bean is handed on as
// the server binds it, through its EJB home (PersistenceRemoteHome). Nothing can be bound here.
package com.adventnet.mfw.naming;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class BeanContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return new BeanContext(environment);
    }

    static class BeanContext implements Context {
        private final Hashtable<Object, Object> environment = new Hashtable<>();

        BeanContext(Hashtable<?, ?> environment) {
            if (environment != null) {
                this.environment.putAll(environment);
            }
        }

        @Override
        public Object lookup(String name) throws NamingException {
            Object bean;
            try {
                bean = BeanUtil.lookup(name);
            } catch (Exception e) {
                NameNotFoundException notFound = new NameNotFoundException(name);
                notFound.setRootCause(e);
                throw notFound;
            }
            if (bean instanceof PersistenceRemote) {
                return (PersistenceRemoteHome) () -> (PersistenceRemote) bean;
            }
            return bean;
        }

        @Override
        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        @Override
        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        @Override
        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        @Override
        public NameParser getNameParser(String name) {
            return CompositeName::new;
        }

        @Override
        public NameParser getNameParser(Name name) {
            return getNameParser(name.toString());
        }

        @Override
        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        @Override
        public String composeName(String name, String prefix) throws NamingException {
            return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
        }

        @Override
        public Object addToEnvironment(String propName, Object propVal) {
            return environment.put(propName, propVal);
        }

        @Override
        public Object removeFromEnvironment(String propName) {
            return environment.remove(propName);
        }

        @Override
        public Hashtable<?, ?> getEnvironment() {
            return (Hashtable<?, ?>) environment.clone();
        }

        @Override
        public void close() {
        }

        @Override
        public String getNameInNamespace() {
            return "";
        }

        @Override
        public void bind(Name name, Object obj) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void bind(String name, Object obj) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void rebind(Name name, Object obj) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void rebind(String name, Object obj) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void unbind(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void unbind(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void rename(Name oldName, Name newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void rename(String oldName, String newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        @Override
        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }
    }
}
