/*
 * Declares user account operations: saving a user from eleven fields or from a DTO, changing a
 * password given the old and new values, lookup by name with user type or by id, login with check
 * code, IP and the HTTP request, listing all users, and setting the deletion flag.
 */
package com.mj.dsl.service;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UserService {

    int save(String email, String password, String mobile, Integer uType, String company, String industry, String ipAddr, String uname, String area, String provider, String role);

    int save(UserDto userDto);

    boolean changePassword(Integer id, String oldPassword, String newPassword);

    /**
     * Accounts are matched on name together with the user type.
     */
    boolean exists(String name, int userType);

    UserDto select(String userName, int userType);

    UserDto select(int id);

    boolean login(UserDto user, String password, String checkCode, String ip, HttpServletRequest request);

    List<JSONObject> selectAll();

    int updateIsDel(int userId, int isDel);
}
